/*
 * Funds tab of the main screen. On creation and on each reshow it retitles the shared top bar and
 * asks BetaMainActivity to query IO state and the last money record. Tapping ll_funds_more opens
 * BetaFundsMoreActivity.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.beta.view.BetaMainBottomBarView;
import com.obbedor.wise.seller.views.MainTopBarView;

public class BetaMainFundsFragment extends BetaMainBaseFragment{
    private MainTopBarView topBarView;
    private BetaMainBottomBarView bottomBarView;
    private View fundsView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field because bindViews looks up ll_funds_more from it, so bindViews must run
        // after inflation.
        fundsView = inflater.inflate(R.layout.beta_main_funds_fragment, container, false);
        bindViews();
        return fundsView;
    }

    @Override
    public void sendRequestToServer() {
        BetaMainActivity activity = (BetaMainActivity)getActivity();
        // Both queries run through the host activity whenever this tab is created or shown again,
        // so returning to the funds tab refreshes its data.
        activity.queryIOState();
        activity.queryLastMoneyRecord();
    }

    @Override
    public void redrawView() {
        super.redrawView();

    }

    @Override
    public void initTop() {
        topBarView.setTitle("资金");
        topBarView.setOverallSearch(false);
        topBarView.setTopView();
    }

    private void bindViews(){
        // Both bars come from the host activity, so the fragment must already be attached to a
        // BetaMainActivity when onCreateView runs.
        bottomBarView = ((BetaMainActivity)getActivity()).getBottomBarView();
        topBarView = ((BetaMainActivity)getActivity()).getTopBarView();

        fundsView.findViewById(R.id.ll_funds_more).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Each tap starts a new BetaFundsMoreActivity, which reads the write-off flag only
                // when it is created.
                Intent intent = new Intent(getActivity(), BetaFundsMoreActivity.class);
                startActivity(intent);
            }
        });
    }

}
