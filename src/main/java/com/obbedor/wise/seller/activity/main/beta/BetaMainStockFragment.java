/*
 * Drives the stock tab: it inflates its layout, shows the serial-number menu only for users with
 * SN enabled, and sets the top bar title with global search off. Data loading goes through the
 * host's queryIOState.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.beta.view.BetaMainBottomBarView;
import com.obbedor.wise.seller.views.MainTopBarView;

public class BetaMainStockFragment extends BetaMainBaseFragment{

    private MainTopBarView topBar;
    private BetaMainBottomBarView bottomBar;
    private View fragmentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.beta_main_stock_fragment,container,false);

        initView();

        return fragmentView;
    }

    private void initView() {
        // The casts require a BetaMainActivity host.
        topBar = ((BetaMainActivity)getActivity()).getTopBarView();
        bottomBar = ((BetaMainActivity)getActivity()).getBottomBarView();

        // Visibility is set both ways, so the layout default never decides it.
        if (UserLoginInfo.getInstances().getIsOpenSN()) {
            fragmentView.findViewById(R.id.sn_menu).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.sn_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void sendRequestToServer() {
        ((BetaMainActivity)getActivity()).queryIOState();
    }

    /**
     * Uses the topBar cached by initView, so it must run after onCreateView.
     */
    @Override
    public void initTop() {
        topBar.setTitle("库存");
        topBar.setOverallSearch(false);
        topBar.setTopView();
    }
}
