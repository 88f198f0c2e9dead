/*
 * Purchase tab of the main screen. It inflates its own layout and borrows the host activity's
 * shared top bar. On creation and on each reshow it retitles that bar with search turned off. Its
 * request hook sends no query.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.MainTopBarView;

public class BetaMainBuyFragment extends BetaMainBaseFragment{
    private MainTopBarView topBarView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beta_main_buy_fragment, container, false);
        bindTopBar(view);
        return view;
    }

    @Override
    public void sendRequestToServer() {
        BetaMainActivity activity = (BetaMainActivity)getActivity();
    }

    @Override
    public void onResume() {
        // Hides the soft keyboard each time the tab resumes, so a keyboard left open by other
        // input does not cover the tab.
        AndroidUtil.hideSoftInputFromWindow(getActivity());
        super.onResume();
    }

    @Override
    public void initTop() {
        topBarView.setTitle("进货");
        topBarView.setOverallSearch(false);
        topBarView.setTopView();
    }

    private void bindTopBar(View view){
        // The top bar belongs to BetaMainActivity and is shared across tabs, so initTop must reset
        // its title and search state every time this tab shows.
        topBarView = ((BetaMainActivity)getActivity()).getTopBarView();

    }
}
